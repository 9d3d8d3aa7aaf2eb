package com.xforceplus.ultraman.oqsengine.sdk.facade.result;

/**
 * Stand-in for the store client's failure result of a create, with the new id where the
 * instance was written all the same.
 */
public class CreateOneResult extends ResultStatus {

    private final Long id;

    public CreateOneResult(OriginStatus originCause, String message, Long id) {
        super(originCause, message);
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
