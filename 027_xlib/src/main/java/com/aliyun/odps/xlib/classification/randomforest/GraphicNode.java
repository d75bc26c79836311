package com.aliyun.odps.xlib.classification.randomforest;

/**
 * Place of a tree node in a drawing of the tree, for the desktop client's tree view (absent); nothing
 * in the library reads it.
 */
public class GraphicNode {
}
