// Stand-in for Eric Harlow's drag-and-drop list sample: told when a row is dropped on another.
package com.ericharlow.DragNDrop;

public interface DropListener {
    void onDrop(int from, int to);
}
