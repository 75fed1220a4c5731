/* Stand-in for the refresh layout library's layout type (com.scwang.smartrefresh.a.j): what a load-more
 * listener is handed. */
package com.scwang.smartrefresh.a;

public interface j {
}
