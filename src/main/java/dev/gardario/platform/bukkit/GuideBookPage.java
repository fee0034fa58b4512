/*
 * Holds a guide page's text together with clickable spans over that text. Each Link checks its own
 * span and its target: an internal page from 1 to 100, or an HTTPS URL with target 0. The page
 * checks that its links are in order, do not overlap and stay within the text.
 */
package dev.gardario.platform.bukkit;

import java.net.URI;
import java.util.List;
import java.util.Objects;

record GuideBookPage(String text, List<GuideBookPage.Link> links) {
    record Link(int start, int end, int targetPage, String url, String hint) {
        Link(int start, int end, int targetPage, String hint) {
            this(start, end, targetPage, null, hint);
        }

        Link {
            // Spans are half-open [start, end) and must not be empty; an external link must leave
            // targetPage at 0.
            if (start < 0 || end <= start
                || (url == null ? targetPage < 1 || targetPage > 100
                    : targetPage != 0)) {
                throw new IllegalArgumentException("Invalid guide page link");
            }
            if (url != null) {
                URI uri = URI.create(url);
                // The scheme match ignores case, and a host is required, so a URL such as
                // https:page is rejected; malformed text already fails in URI.create.
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                    throw new IllegalArgumentException("Guide links require an HTTPS URL");
                }
            }
            Objects.requireNonNull(hint);
        }

        static Link external(int start, int end, String url, String hint) {
            return new Link(start, end, 0, url, hint);
        }
    }

    GuideBookPage {
        Objects.requireNonNull(text);
        links = List.copyOf(links);
        int cursor = 0;
        for (Link link : links) {
            // Spans may touch but not overlap or go backwards: [0,5) followed by [5,9) is
            // accepted, while [0,5) followed by [4,9) is rejected.
            if (link.start() < cursor || link.end() > text.length()) {
                throw new IllegalArgumentException("Overlapping or out-of-page guide links");
            }
            cursor = link.end();
        }
    }

    static GuideBookPage plain(String text) { return new GuideBookPage(text, List.of()); }
}
