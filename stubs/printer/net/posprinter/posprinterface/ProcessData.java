/* Stand-in for the label printer SDK's job builder (a vendor jar that no registry serves). */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
