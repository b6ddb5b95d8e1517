// Stand-in for the MediaLoader library (com.vincan.medialoader), which no registry serves here:
// names a cached file after the hash code of its URL, keeping the URL's file extension.
package com.vincan.medialoader.data.file.naming;

public class HashCodeFileNameCreator {

    /** For example "https://host/a/clip.mp4?x=1" gives "<hash>.mp4". */
    public String create(String url) {
        String path = url;
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        String last = path.substring(path.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 6 ? last.substring(dot) : "";
        return Integer.toHexString(url.hashCode()) + extension;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
    }
}
