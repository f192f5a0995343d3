/*
 * Text fields of the start report reply. parseStartReportJsonResult fills each from the JSON key
 * of the same name, so every field must stay a String.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * 子应用启动上报的应答，字段名即应答的键名
 */
public class EMMWidgetStatus {
    public String status;
    public String info;
    public String newAppUrl;
    public String forceUpdate;
    public String needConfirm;
    public String widgetStatus;
    public String appParam;
    public String widgetPlugins;
    public String widgetWnds;
    public String reportMethod;
}
