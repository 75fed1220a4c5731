/*
 * Empty marker interface; it declares no methods.
 */
package com.calmelin.widget.workspace;

public interface WorkspaceTag {
    
}
