// Stand-in for the platform's management-centre login service: no gray (preview) environment here.
package kd.bos.dc.mc;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public Boolean getGrayEnvironmentInfo() {
        return Boolean.FALSE;
    }
}
