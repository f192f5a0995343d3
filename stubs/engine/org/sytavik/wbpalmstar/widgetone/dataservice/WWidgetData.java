// Stand-in for the widget engine's WWidgetData: the widget's id and key.
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {
    public String m_appId;
    public String m_appkey;
}
