/* Stand-in for the label printer SDK's callback (a vendor jar that no registry serves). */
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
