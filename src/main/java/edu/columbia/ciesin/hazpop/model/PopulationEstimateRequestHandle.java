/*
 * Tracks one population estimate request by its id. It starts as pending, and whoever completes
 * the request records the outcome through the setters: a new status plus either an estimate or a
 * failure message.
 */
package edu.columbia.ciesin.hazpop.model;

import com.google.android.gms.maps.model.Circle;

public class PopulationEstimateRequestHandle {
    public enum RequestStatus {
        RequestStatusPending,
        RequestStatusSuccess,
        RequestStatusCanceled,
        RequestStatusFailure
    }

    private String mRequestId;
    private RequestStatus mRequestStatus;
    private PopulationEstimate mPopulationEstimate;
    private String mFailureMessage;
    private Circle mCircle;

    /**
     * The status starts as pending; the estimate and failure message stay null until set.
     */
    public PopulationEstimateRequestHandle(String requestId) {
        mRequestId = requestId;
        mRequestStatus = RequestStatus.RequestStatusPending;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public RequestStatus getRequestStatus() {
        return mRequestStatus;
    }

    public void setRequestStatus( RequestStatus requestStatus ) {
        mRequestStatus = requestStatus;
    }

    public PopulationEstimate getPopulationEstimate() {
        return mPopulationEstimate;
    }

    public void setPopulationEstimate(PopulationEstimate populationEstimate) {
        mPopulationEstimate = populationEstimate;
    }

    public String getFailureMessage() {
        return mFailureMessage;
    }

    public void setFailureMessage(String failureMessage) {
        mFailureMessage = failureMessage;
    }

    /**
     * True only while the status is pending; success, canceled and failure all count as finished.
     */
    public boolean isRequestPending() {
        return mRequestStatus == RequestStatus.RequestStatusPending;
    }

    /**
     * Needs both a success status and a non-null estimate, so a handle set to success without an
     * estimate still reads as unsuccessful.
     */
    public boolean isSuccessful() {
        return (mRequestStatus == RequestStatus.RequestStatusSuccess) && (mPopulationEstimate != null);
    }
}
