/*
 * Builds a signed, encrypted form request. The constructor lets a subclass feed the signature
 * builder and the word fields, then adds the fixed fields, including the encrypted word. The URL
 * is the stored host, then "v", the version and the type.
 */
package mate.steel.com.t620.network.request;

import mate.steel.com.t620.core.SpUtils;
import mate.steel.com.t620.network.ApiParams;

public abstract class BaseRequest extends ApiParams {
    protected String type;
    /**
     * 计算签名
     */
    private SignBuilder signBuilder;
    protected ParamsBuilder wordBuilder;

    /**
     * Order matters: the sign parts are added before addWordParams, which gets signBuilder so it
     * can sign and store the result among the word fields, and addCommonParams runs last because
     * getWord encrypts whatever wordBuilder holds at that point. These hooks run inside the
     * superclass constructor, before the subclass's own field initialisers.
     */
    public BaseRequest(String type) {
        this.type = type;
        signBuilder = new SignBuilder();
        addSignParams(signBuilder);
        wordBuilder = createWordBuilder();
        addWordParams(signBuilder, wordBuilder);
        addCommonParams();
    }

    protected ParamsBuilder createWordBuilder() {
        return new ParamsBuilder();
    }

    protected abstract void addSignParams(SignBuilder signBuilder);

    protected abstract void addWordParams(SignBuilder signBuilder, ParamsBuilder paramsBuilder);

    private void addCommonParams() {
        //固定值
        addParam("pid", "14201");
        // 类型标识
        addParam("type", type);
        // 请求数据
        addParam("word", getWord());
        //固定值
        addParam("return", "");
    }

    protected String getWord() {
        return wordBuilder.buildWord();
    }

    /**
     * sign must have run first; otherwise the signature is still empty and substring throws.
     */
    public String getSignature() {
        return signBuilder.getSignaturePrefix();
    }

    @Override
    public String getUrl() {
        // No slash is inserted after the host, so host "base/", version "1" and type "login" give
        // "base/v1/login".
        return getHost() + "v" + getVersion() + "/" + type;
    }

    protected String getHost() {
        return SpUtils.getBaseUrl();
    }

    protected String getVersion() {
        return "1";
    }
}
