/*
 * Toggles the current PdfView page in its bookmark set, shows a toast, saves the set to
 * SharedPreferences and refreshes the page label. The TreeSet in view.bookmarks is changed in
 * place, so the view sees the change before anything is written; storage holds the set as one
 * string under the key bookmarks.
 */
package com.evdabex.config;

import android.content.SharedPreferences;
import android.widget.Toast;

import app.pdf.PdfView;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.TreeSet;

public final class BookmarkToggle implements Function0<Object> {
    public final int kind; // 1 = toggle the current page's bookmark
    public final PdfView view;
    public BookmarkToggle(PdfView view, int kind) { this.kind = kind; this.view = view; }
    public Object invoke() {
        switch (kind) {
            default: {
                TreeSet<Integer> bookmarks = view.bookmarks;
                // With no pages, nothing changes and there is no toast, write or label update.
                if (view.getPageCount() == 0) return Unit.INSTANCE;
                int page = view.getCurrentPage();
                // remove returns true only if the page was bookmarked, so this one call both tests
                // and clears it.
                if (bookmarks.remove(Integer.valueOf(page))) {
                    Toast.makeText(view.getContext(), R.string.pdf_bookmark_removed, Toast.LENGTH_SHORT).show();
                } else {
                    bookmarks.add(Integer.valueOf(page));
                    // Pages are kept zero-based but announced one-based, so page index 4 is shown
                    // as 5.
                    Toast.makeText(
                        view.getContext(),
                        view.getContext().getString(R.string.pdf_bookmark_added, new Object[] { Integer.valueOf(page + 1) }),
                        Toast.LENGTH_SHORT
                    ).show();
                }
                // Persist the non-negative bookmarked pages as a comma-separated list
                SharedPreferences preferences = view.storage.preferences;
                // A null preferences object or editor skips saving, but the in-memory toggle still
                // stands.
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    if (editor != null) {
                        ArrayList<Integer> pages = new ArrayList<>();
                        for (Integer bookmark : bookmarks) {
                            // Negative page numbers are dropped before saving.
                            if (bookmark.intValue() >= 0) {
                                pages.add(bookmark);
                            }
                        }
                        // The pages are sorted and comma-joined with a limit of -1, meaning no
                        // truncation, e.g. {7, 0, 3} is saved as "0,3,7".
                        SharedPreferences.Editor updated = editor.putString("bookmarks",
                                CollectionsKt.joinToString(CollectionsKt.sorted(CollectionsKt.toSet(pages)), ",", "", "", -1, "...", null));
                        if (updated != null) {
                            updated.apply();
                        }
                    }
                }
                // Runs on both the add and the remove path, after any save.
                view.updatePageLabel();
                return Unit.INSTANCE;
            }
        }
    }
}
