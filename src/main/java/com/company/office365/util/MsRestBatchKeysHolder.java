/*
 * Holds the three values that pick one shared batch process: a response type reference, an int
 * hash and the batch request criteria. Office365Util uses instances as keys into its map of batch
 * processes, so two holders with equal fields resolve to the same process. Equality and hashing
 * are computed from all three fields, which are mutable through setters.
 */
package com.company.office365.util;

import com.company.core.data.GateCriteria;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;

public class MsRestBatchKeysHolder<Q> {

    private ParameterizedTypeReference<Q> singleTypeReference;
    private int mSGraphOAuth2Hash;
    private GateCriteria criteria;

    public ParameterizedTypeReference<Q> getSingleTypeReference() {
        return singleTypeReference;
    }

    public void setSingleTypeReference(ParameterizedTypeReference<Q> singleTypeReference) {
        this.singleTypeReference = singleTypeReference;
    }

    public int getmSGraphOAuth2Hash() {
        return mSGraphOAuth2Hash;
    }

    public void setmSGraphOAuth2Hash(int mSGraphOAuth2Hash) {
        this.mSGraphOAuth2Hash = mSGraphOAuth2Hash;
    }

    public GateCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(GateCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * Matching on the exact runtime class means a subclass instance never equals a plain holder.
     * That keeps equals symmetric for map lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MsRestBatchKeysHolder<?> that = (MsRestBatchKeysHolder<?>) o;
        return mSGraphOAuth2Hash == that.mSGraphOAuth2Hash && Objects.equals(singleTypeReference, that.singleTypeReference) && Objects.equals(criteria, that.criteria);
    }

    /**
     * The hash is built from the same three fields that equals compares. Changing any field after
     * the holder is stored as a map key changes its hash, and the entry can then no longer be
     * found.
     */
    @Override
    public int hashCode() {
        return Objects.hash(singleTypeReference, mSGraphOAuth2Hash, criteria);
    }
}
