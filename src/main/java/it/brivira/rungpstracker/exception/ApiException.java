package it.brivira.rungpstracker.exception;

public class ApiException extends Exception {

	ErrorResponse response = null;
	
	public ApiException(ErrorResponse response) {
		this(response, null);
	}

	public ApiException(int statusCode, String body) {
		this(new ErrorResponse(statusCode, body));
	}
	
	/**
	 * The body becomes the exception message. The response must not be null, since its body is
	 * read here.
	 */
	public ApiException(ErrorResponse response, Exception e) {
		super(response.getBody(), e);
		this.response = response;
	}
	
	public ApiException(int statusCode, String body, Exception e) {
		this(new ErrorResponse(statusCode, body), e);
	}
	
	public ErrorResponse getResponse() {
		return response;
	}
	
}
