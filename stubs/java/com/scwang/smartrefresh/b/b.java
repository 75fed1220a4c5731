/* Stand-in for the refresh layout library's load-more listener (com.scwang.smartrefresh.b.b). */
package com.scwang.smartrefresh.b;

import com.scwang.smartrefresh.a.j;

public interface b {
    void a(j refreshLayout);
}
