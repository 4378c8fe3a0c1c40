// Stand-in for the suite's form plugin base.
package kd.occ.ocbase.formplugin.base;

public class OcbaseFormPlugin extends OcbaseBasePlugin {
}
