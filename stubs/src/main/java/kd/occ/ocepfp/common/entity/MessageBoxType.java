// Stand-in for the channel portal's message-box buttons.
package kd.occ.ocepfp.common.entity;

public enum MessageBoxType {
    YesNO
}
