// Stand-in for the portal's login configuration parameter: the key asked for and the value found.
package kd.bos.portal.model;

public class BasLoginConfigParam {
    private String isSynCommon;
    private String localeid;
    private String key;
    private String value;

    public String getIsSynCommon() {
        return isSynCommon;
    }

    public void setIsSynCommon(String isSynCommon) {
        this.isSynCommon = isSynCommon;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
