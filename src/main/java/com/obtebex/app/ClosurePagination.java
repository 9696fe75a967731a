/*
 * Validates successive pages of IDs against the total the server reports, for one paging run. Each
 * accepted page adds to the received count, offset gives where the next page starts, and
 * isComplete turns true once that count reaches the total.
 */
package com.obtebex.app;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ClosurePagination {
    private final Set<String> seen = new HashSet<>();
    /**
     * A value of -1 means no page has been accepted yet, so the first page sets the total that
     * later pages must repeat.
     */
    private int expected = -1;
    private int received;

    void accept(int reportedTotal, List<String> pageIds) {
        if (reportedTotal < 0 || reportedTotal > 10000
                || (expected != -1 && reportedTotal != expected)
                || pageIds.size() != Math.min(100, reportedTotal - received)) {
            throw new IllegalArgumentException("Pagination instable ou tronquée");
        }
        for (String id : pageIds) {
            if (!seen.add(id)) {
                throw new IllegalArgumentException("Pagination dupliquée");
            }
        }
        expected = reportedTotal;
        received += pageIds.size();
    }

    /**
     * A reported total of 0 accepts one empty page (min(100, 0) = 0) and is then complete; before
     * any page it stays false.
     */
    boolean isComplete() { return expected >= 0 && received == expected; }
    int offset() { return received; }
}
