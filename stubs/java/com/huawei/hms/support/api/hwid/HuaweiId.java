// Stand-in for HMS's HuaweiId: only the sign-in API key that the client builder is given.
package com.huawei.hms.support.api.hwid;

public class HuaweiId {
    public static final Object SIGN_IN_API = "HuaweiId.SIGN_IN_API";
}
