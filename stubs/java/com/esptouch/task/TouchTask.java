/* Stand-in for the Wi-Fi provisioning library (com.esptouch.task): a provisioning run. */
package com.esptouch.task;

import java.util.List;

public interface TouchTask {
    List<TouchResult> execute(int expectResultCount);

    void interrupt();
}
