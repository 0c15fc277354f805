/*
 * A privileged action that fetches the directory entry named by dn, asking only for the attribute
 * IDs returned by KrbServiceLocator.getRealms(); the context must be a DirContext.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

final class ServiceAttributesLookupAlt implements PrivilegedExceptionAction<Attributes> {
  final Context context;
  final String dn;
  
  ServiceAttributesLookupAlt(Context context, String dn) {
    this.context = context;
    this.dn = dn;
  }

  @Override
  public Attributes run() throws Exception
  {
    return ((DirContext)context).getAttributes(dn, KrbServiceLocator.getRealms());
  }
}
