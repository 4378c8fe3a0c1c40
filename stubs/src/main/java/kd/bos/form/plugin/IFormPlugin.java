// Stand-in for the platform's form plugin type.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
