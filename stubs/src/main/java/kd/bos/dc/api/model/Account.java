// Stand-in for the data centre's account (账套).
package kd.bos.dc.api.model;

public class Account {
    private final String accountName;

    public Account(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
