/*
 * Defines a Binder interface that delivers FromServiceMsg objects to a listener through two calls,
 * onMessage and onNotify, possibly across processes. The nested stub turns incoming transactions 1
 * and 2 back into those calls, and its private proxy does the reverse on the calling side. Each
 * call writes the interface token, then an int presence flag, then the message fields if present.
 * The stub, proxy and descriptor string must agree on that layout and on the codes.
 */
package com.tencent.qphone.base.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BaseActionListener
  extends IInterface
{
  void onMessage(FromServiceMsg msg)
    throws RemoteException;
  
  void onNotify(FromServiceMsg msg)
    throws RemoteException;
  
  public static abstract class BaseActionListenerStub
    extends Binder
    implements BaseActionListener
  {
    /**
     * Returns null for a null binder. A binder from this process yields the listener object
     * itself, so no parceling happens; any other binder is wrapped in a proxy.
     */
    public static BaseActionListener asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface localInterface = binder.queryLocalInterface("com.tencent.qphone.base.remote.IBaseActionListener");
      if ((localInterface != null) && (localInterface instanceof BaseActionListener)) {
        return (BaseActionListener)localInterface;
      }
      return new BaseActionListenerProxy(binder);
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // Answers the framework's descriptor query so the other side can learn which interface this
      // binder serves.
      case INTERFACE_TRANSACTION: 
        reply.writeString("com.tencent.qphone.base.remote.IBaseActionListener");
        return true;
      case 1: 
      {
        // Throws SecurityException if the caller's token does not match the descriptor, before any
        // message data is read.
        data.enforceInterface("com.tencent.qphone.base.remote.IBaseActionListener");
        FromServiceMsg msg;
        // Reads the flag written by the proxy: nonzero means message fields follow, zero means the
        // caller passed null, and that null reaches onMessage unchanged.
        if (0 != data.readInt()) {
          msg = FromServiceMsg.CREATOR.createFromParcel(data);
        } else {
          msg = null;
        }
        onMessage(msg);
        // No reply is written because the proxy sends these calls one-way with no reply parcel.
        return true;
      }
      case 2: 
      {
        data.enforceInterface("com.tencent.qphone.base.remote.IBaseActionListener");
        FromServiceMsg msg;
        if (0 != data.readInt()) {
          msg = FromServiceMsg.CREATOR.createFromParcel(data);
        } else {
          msg = null;
        }
        onNotify(msg);
        return true;
      }
      }
    }
    
    private static class BaseActionListenerProxy
      implements BaseActionListener
    {
      /**
       * Binder of the remote listener; every proxy call is sent through it.
       */
      private IBinder remote;
      
      BaseActionListenerProxy(IBinder binder)
      {
        this.remote = binder;
      }
      
      public IBinder asBinder()
      {
        return this.remote;
      }
      
      public void onMessage(FromServiceMsg msg)
        throws RemoteException
      {
        Parcel parcel = Parcel.obtain();
        try
        {
          parcel.writeInterfaceToken("com.tencent.qphone.base.remote.IBaseActionListener");
          // The flag must come before the fields because the stub reads the int first to decide
          // whether to unparcel a message.
          if (msg != null)
          {
            parcel.writeInt(1);
            msg.writeToParcel(parcel, 0);
          }
          else
          {
            parcel.writeInt(0);
          }
          // One-way: no reply parcel, the call does not wait, and exceptions thrown by the remote
          // listener never reach this caller.
          this.remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          parcel.recycle();
        }
      }
      
      public void onNotify(FromServiceMsg msg)
        throws RemoteException
      {
        Parcel parcel = Parcel.obtain();
        try
        {
          parcel.writeInterfaceToken("com.tencent.qphone.base.remote.IBaseActionListener");
          if (msg != null)
          {
            parcel.writeInt(1);
            msg.writeToParcel(parcel, 0);
          }
          else
          {
            parcel.writeInt(0);
          }
          this.remote.transact(2, parcel, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          parcel.recycle();
        }
      }
    }
  }
}
