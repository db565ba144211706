package com.company.product.dao.data;

import com.company.product.data.Ordering;

/**
 * How a select (or update) over one table is shaped: which columns filter, which are returned,
 * aggregated, grouped, ordered or modified, and which page is read. The masks are indexed by
 * column position; null means "not set", which has a default in RowUtils.createSelect.
 */
public class DaoCriteria {

    /**
     * Masks are stored as given, not copied. Changing an array after setting it also changes every
     * criteria that holds it.
     */
    protected boolean[] filterColumns;
    protected boolean[] outColumns;
    protected int[] orderColumns;
    protected boolean[] groupColumns;
    protected boolean[] maxColumns;
    protected boolean[] countColumns;
    protected boolean[] modifyColumns;
    protected Ordering order;
    /**
     * Boxed so null means no OFFSET or LIMIT. The setters take primitives, so once set on a
     * builder they cannot be cleared.
     */
    protected Long offset;
    protected Long limit;

    /**
     * Instances come only from Builder.build or from the Builder itself.
     */
    protected DaoCriteria() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean[] getFilterColumns() {
        return filterColumns;
    }

    public boolean[] getOutColumns() {
        return outColumns;
    }

    /**
     * Ordered column positions, in the order they appear in ORDER BY; null when not set, an empty
     * array for "no ORDER BY".
     */
    public int[] getOrderColumns() {
        return orderColumns;
    }

    public boolean[] getGroupColumns() {
        return groupColumns;
    }

    public boolean[] getMaxColumns() {
        return maxColumns;
    }

    public boolean[] getCountColumns() {
        return countColumns;
    }

    /**
     * Columns an UPDATE sets; the filter columns form its WHERE clause.
     */
    public boolean[] getModifyColumns() {
        return modifyColumns;
    }

    /**
     * Direction of the whole ORDER BY clause; null means ascending.
     */
    public Ordering getOrder() {
        return order;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getLimit() {
        return limit;
    }

    /**
     * Mutable and reusable across pages. It is a DaoCriteria itself, so it can be passed wherever a
     * criteria is expected and then read with its current settings; build() takes a snapshot.
     */
    public static class Builder extends DaoCriteria {

        protected Builder() {
        }

        /**
         * Used when reusing the builder across pages. With limit 50, the pages read offsets 0, 50,
         * 100.
         */
        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLimit(long limit) {
            this.limit = limit;
            return this;
        }

        public Builder setFilterColumns(boolean[] filterColumns) {
            this.filterColumns = filterColumns;
            return this;
        }

        public Builder setOutColumns(boolean[] outColumns) {
            this.outColumns = outColumns;
            return this;
        }

        /**
         * Orders by the flagged columns in column order; an all-false mask means no ORDER BY.
         */
        public Builder setOrderColumns(boolean[] orderColumns) {
            // Null stays "not set", which is distinct from an all-false mask. That mask gives an
            // empty array, meaning no ORDER BY.
            if (orderColumns == null) {
                this.orderColumns = null;
                return this;
            }
            // The first pass counts the flags so the array is sized exactly. For example, {true,
            // false, true} gives {0, 2}.
            int count = 0;
            for (boolean flag : orderColumns) {
                if (flag) {
                    count++;
                }
            }
            int[] indexes = new int[count];
            for (int i = 0, j = 0; i < orderColumns.length; i++) {
                if (orderColumns[i]) {
                    indexes[j++] = i;
                }
            }
            this.orderColumns = indexes;
            return this;
        }

        /**
         * Orders by the given columns in the given order, e.g. (3, 0) gives "ORDER BY col3, col0".
         */
        public Builder setOrderColumns(int... indexes) {
            // Cloned so the caller can reuse its array without changing this order. Calling it
            // with no arguments gives an empty array, meaning no ORDER BY.
            this.orderColumns = indexes.clone();
            return this;
        }

        public Builder setGroupColumns(boolean[] groupColumns) {
            this.groupColumns = groupColumns;
            return this;
        }

        public Builder setMaxColumns(boolean[] maxColumns) {
            this.maxColumns = maxColumns;
            return this;
        }

        public Builder setCountColumns(boolean[] countColumns) {
            this.countColumns = countColumns;
            return this;
        }

        /**
         * For an UPDATE only. Columns flagged here are set, and the filter columns still choose
         * the rows.
         */
        public Builder setModifyColumns(boolean[] modifyColumns) {
            this.modifyColumns = modifyColumns;
            return this;
        }

        public Builder setOrder(Ordering order) {
            this.order = order;
            return this;
        }

        /**
         * A snapshot: later changes to this builder (the next page) do not affect it.
         */
        public DaoCriteria build() {
            DaoCriteria criteria = new DaoCriteria();
            // Copies references only. A mask set anew on the builder leaves this criteria alone,
            // but an array changed in place shows in both.
            criteria.filterColumns = filterColumns;
            criteria.outColumns = outColumns;
            criteria.orderColumns = orderColumns;
            criteria.groupColumns = groupColumns;
            criteria.maxColumns = maxColumns;
            criteria.countColumns = countColumns;
            criteria.modifyColumns = modifyColumns;
            criteria.order = order;
            criteria.offset = offset;
            criteria.limit = limit;
            return criteria;
        }
    }
}
