/*
 * Value object for one accounting book during generation, built either empty and filled through
 * setters or through the three-argument constructor.
 */
package kd.fi.ai;

import java.util.Objects;

/**
 * An accounting book as generation sees it: the book, its accounting org and its book type.
 */
public class AcctBook {
    private long bookId;
    private long orgId;
    private long bookTypeId;

    public AcctBook() {
    }

    public AcctBook(long bookId, long orgId, long bookTypeId) {
        this.bookId = bookId;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the book id alone: two instances with the same bookId but different orgId or
        // bookTypeId are equal, so a set or map key holds one entry per book.
        return o instanceof AcctBook && ((AcctBook) o).bookId == bookId;
    }

    @Override
    public int hashCode() {
        // Hashes only bookId, which keeps it consistent with equals.
        return Objects.hash(bookId);
    }

    @Override
    public String toString() {
        return "book " + bookId + " of org " + orgId;
    }
}
