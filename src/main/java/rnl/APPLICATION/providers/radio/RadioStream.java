package rnl.APPLICATION.providers.radio;

/**
 * A radio stream: the address to play first, and the addresses to try in turn when one fails.
 */
public class RadioStream {
    public final String url;
    public final String[] urls;

    public RadioStream(String url, String[] urls) {
        this.url = url;
        this.urls = urls;
    }
}
