// Stand-in for the platform's entity type interface: called members only.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
