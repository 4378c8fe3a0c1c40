// Stand-in for the channel portal's request context handed to its services; the stand-in services need nothing from it.
package kd.occ.ocepfp.core;

public class ExtCtx {
}
