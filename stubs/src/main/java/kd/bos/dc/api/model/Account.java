// Stand-in for the platform's data-centre account.
package kd.bos.dc.api.model;

public class Account {
}
