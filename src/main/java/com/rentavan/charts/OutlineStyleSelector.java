/*
 * The default selector outlines an item whenever its outline color is non-zero and treats a zero
 * color as no outline.
 */
package com.rentavan.charts;

interface OutlineStyleSelector {
    public static final OutlineStyleSelector DEFAULT_SELECTOR = new OutlineStyleSelector() {
        public OutlineRenderStyle selectStyle(OutlineStyled outlineStyled) {
            return outlineStyled.getOutlineColor() != 0 ? OutlineRenderStyle.OUTLINED : OutlineRenderStyle.NO_OUTLINE;
        }
    };

    OutlineRenderStyle selectStyle(OutlineStyled outlineStyled);
}
