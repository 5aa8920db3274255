// Stand-in for YSDK (sign-in and billing SDK, not part of this build): the answer to
// a user-info query.
package com.tencent.ysdk.module.user;

import java.util.Vector;

public class UserRelationRet {
    public int flag;
    public String msg = "";
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();
}
