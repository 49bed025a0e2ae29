/*
 * Checked exception carrying an ApiResponse; each constructor ends in the (response, cause) form,
 * the status-code ones first wrapping body and code in an ApiResponse.
 */
package it.brivira.rungpstracker.exception;

import it.brivira.rungpstracker.model3.ApiResponse;

public class ApiException extends Exception {

	ApiResponse response = null;
	
	public ApiException(ApiResponse response) {
		this(response, null);
	}

	public ApiException(int statusCode, String body) {
		this(new ApiResponse(body, statusCode));
	}
	
	public ApiException(ApiResponse response, Exception e) {
		// response must not be null here, since its body becomes the exception message.
		super(response.getBody(), e);
		this.response = response;
	}
	
	public ApiException(int statusCode, String body, Exception e) {
		this(new ApiResponse(body, statusCode), e);
	}
	
	public ApiResponse getResponse() {
		return response;
	}
	
}
