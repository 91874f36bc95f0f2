/* Stand-in for the label printer SDK's service binder (a vendor jar that no registry serves). */
package net.posprinter.posprinterface;

public interface IMyBinder {
    void ConnectBtPort(String bluetoothAddress, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void CheckLinkedState(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);
}
