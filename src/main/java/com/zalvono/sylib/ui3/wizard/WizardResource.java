package com.zalvono.sylib.ui3.wizard;

/**
 * One wizard page: image, title and message resources. Callers pass 0, an unset resource id, as
 * the second value; it is not kept.
 */
public class WizardResource {
    final int image;
    final int title;
    final int message;

    public WizardResource(int image, int unsetResId, int title, int message) {
        this.image = image;
        this.title = title;
        this.message = message;
    }
}
