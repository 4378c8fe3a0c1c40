// Stand-in for the portal's bill statistics kinds.
package kd.bos.portal.model;

public enum CardCountType {
    COUNT, SUM
}
