/*
 * Two reference legend line styles: dashed and dotted.
 */
package com.ixrivik.appflometro

enum class ReferenceLegendStyle {
    DASHED,
    DOTTED
}
