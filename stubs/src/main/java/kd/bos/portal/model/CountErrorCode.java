// Stand-in for the portal's bill statistics errors.
package kd.bos.portal.model;

public enum CountErrorCode {
    SCHEMEDELETE
}
