// Stand-in for the management centre's login service: the stand-in host is no grey (gated-launch) environment.
package kd.bos.dc.mc;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public Boolean getGrayEnvironmentInfo() {
        return false;
    }
}
