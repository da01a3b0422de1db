package mtopsdk.mtop.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;

import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.domain.BaseOutDo;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * Converts data objects to API calls and answers to output objects.
 */
public class MtopConvert {

    private static final String TAG = "mtopsdk.MtopConvert";

    /**
     * The input object's static fields API_NAME, VERSION, NEED_ECODE and NEED_SESSION name the API;
     * its instance fields that are not null become the request's data JSON.
     */
    public static MtopRequest inputDoToMtopRequest(IMTOPDataObject inputDo) {
        MtopRequest request = new MtopRequest();
        request.setApiName((String) readStaticField(inputDo, "API_NAME"));
        request.setVersion((String) readStaticField(inputDo, "VERSION"));
        request.setNeedEcode(Boolean.TRUE.equals(readStaticField(inputDo, "NEED_ECODE")));
        request.setNeedSession(Boolean.TRUE.equals(readStaticField(inputDo, "NEED_SESSION")));
        request.setData(JSON.toJSONString(inputDo));
        return request;
    }

    /**
     * Maps the answer's body JSON onto outClass, a BaseOutDo subclass.
     *
     * @return null when the body does not map
     */
    public static BaseOutDo mtopResponseToOutputDO(MtopResponse response, Class<?> outClass) {
        try {
            return (BaseOutDo) JSON.parseObject(new String(response.getBytedata(), "UTF-8"), outClass);
        } catch (Exception e) {
            TBSdkLog.e(TAG, "[mtopResponseToOutputDO] convert to " + outClass.getName() + " error", e);
            return null;
        }
    }

    private static Object readStaticField(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(null);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                TBSdkLog.e(TAG, "[readStaticField] read " + name + " error", e);
                return null;
            }
        }
        return null;
    }
}
