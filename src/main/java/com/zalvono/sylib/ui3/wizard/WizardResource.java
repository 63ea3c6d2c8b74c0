package com.zalvono.sylib.ui3.wizard;

/**
 * One wizard page: image, title and message resources. The second value is not used.
 */
public class WizardResource {
    final int image;
    final int title;
    final int message;

    public WizardResource(int image, int unused, int title, int message) {
        this.image = image;
        this.title = title;
        this.message = message;
    }
}
