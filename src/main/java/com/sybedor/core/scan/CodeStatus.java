package com.sybedor.core.scan;

/**
 * One trouble code together with the status it was read under. Equal code and status make equal
 * records, so a set holds each pair once.
 */
public class CodeStatus {

	private final String code;

	private final String status;

	public CodeStatus(String code, String status) {
		this.code = code;
		this.status = status;
	}

	public String getCode() {
		return code;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CodeStatus)) {
			return false;
		}
		CodeStatus other = (CodeStatus) o;
		return (code == null ? other.code == null : code.equals(other.code))
				&& (status == null ? other.status == null : status.equals(other.status));
	}

	@Override
	public int hashCode() {
		int result = code == null ? 0 : code.hashCode();
		return 31 * result + (status == null ? 0 : status.hashCode());
	}

}
