/*
 * Fixed Chinese texts: a prompt title, forbidden-app and server-unreachable messages, and exit and
 * retry button labels.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

public class EResources {
    public static final String display_error_title = "提示";
    public static final String display_mamforbidden_msg = "该应用已被禁止使用，请联系管理员";
    public static final String display_mamfail_msg = "无法连接管理服务器，请检查网络";
    public static final String display_button_sub_exit = "退出";
    public static final String display_button_restart = "重试";
}
