// Stand-in for the Kingdee platform's PackageDataListener: hears a grid's cells packed for the client.
package kd.bos.form.control.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent event);
}
