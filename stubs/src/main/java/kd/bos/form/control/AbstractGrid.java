// Stand-in for the Kingdee Cosmic platform's AbstractGrid: a grid of rows (entry, list, report), a container of its
// column controls, with its state: the rows picked, the focused cell, the page shown.
package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.container.Container;

public abstract class AbstractGrid extends Container {

    /** What the user has picked and sees in the grid. */
    public static class GridState {

        private int[] selectedRows = new int[0];
        private boolean selectAllRows;
        private int focusRow = -1;
        private String focusField;
        private Integer currentPageIndex = 1;
        private Integer pageRows = 50;

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows.clone();
        }

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public Integer getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(Integer currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public Integer getPageRows() {
            return pageRows;
        }

        public void setPageRows(Integer pageRows) {
            this.pageRows = pageRows;
        }
    }

    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    /** The rows picked in the grid. */
    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Picks that row alone, and focuses it. */
    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    /** Picks that row (alone, or besides the rows picked), and focuses it. */
    public void selectRows(int row, boolean clearOthers) {
        int[] rows = clearOthers ? new int[] {row} : Arrays.stream(
                append(entryState.getSelectedRows(), row)).distinct().sorted().toArray();
        selectRows(rows, row);
    }

    /** Picks those rows and focuses one (-1: none). */
    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setSelectAllRows(false);
        entryState.setFocusRow(focusRow);
    }

    private static int[] append(int[] rows, int row) {
        int[] all = Arrays.copyOf(rows, rows.length + 1);
        all[rows.length] = row;
        return all;
    }
}
