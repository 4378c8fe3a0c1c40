// Stand-in for the platform's language service: Chinese only.
package kd.bos.servicehelper.inte;

import java.util.List;

import kd.bos.inte.api.EnabledLang;

public class InteServiceHelper {
    public static List<EnabledLang> getEnabledLang() {
        return List.of(new EnabledLang());
    }
}
