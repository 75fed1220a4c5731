/* Stand-in for the pull-to-refresh list library's refresh listener (com.github.jdsjlzx.interfaces). */
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {
    void onRefresh();
}
