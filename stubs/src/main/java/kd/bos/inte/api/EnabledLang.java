// Stand-in for the platform's enabled language.
package kd.bos.inte.api;

public class EnabledLang {
    public boolean getIsDefault() {
        return true;
    }

    public String getNumber() {
        return "zh_CN";
    }
}
