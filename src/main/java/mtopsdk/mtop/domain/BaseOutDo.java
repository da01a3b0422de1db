package mtopsdk.mtop.domain;

/**
 * An API's output object: the answer's JSON mapped onto a subclass, which holds the "data" field.
 */
public abstract class BaseOutDo implements IMTOPDataObject {

    public abstract Object getData();
}
