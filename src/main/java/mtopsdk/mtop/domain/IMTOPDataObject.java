package mtopsdk.mtop.domain;

import java.io.Serializable;

/**
 * Marks an API's input or output data object. An input object names its API in the fields
 * API_NAME, VERSION, NEED_ECODE and NEED_SESSION; its other fields are the request's data (see
 * MtopConvert).
 */
public interface IMTOPDataObject extends Serializable {
}
