/*
 * Enumerates four text alignments: bottom, top, left or right.
 */
package cn.jalritro.view;

public enum PulldownMenuAlign {
    TEXT_BOTTOM, TEXT_TOP, TEXT_LEFT, TEXT_RIGHT
}
