/*
 * Holds one push payload as bytes plus a timestamp and copies sets of them to and from Intent
 * extras. Items use keys suffixed 0, 1, 2, …, and "push.count" says how many were written.
 */
package com.tencent.wns.client.data;

import android.content.Intent;
import android.os.Bundle;

public final class PushData
{
  private byte[] data = null;
  private long time = 0L;
  
  public static PushData create()
  {
    return new PushData(System.currentTimeMillis());
  }
  
  private PushData(long time)
  {
    setTime(time);
  }
  
  public static PushData[] fromIntent(Intent intent)
  {
    int requested = intent.getIntExtra("push.count", 0);
    Bundle extras = intent.getExtras();
    int available = extras == null ? 0 : extras.size();
    // Clamps the count to the number of extras: "push.count" of 5 with 3 extras gives 3 items, and
    // a negative count gives 0. Missing keys give time 0 and null data.
    PushData[] datas = new PushData[Math.max(0, Math.min(requested, available))];
    int count = datas.length;
    int i = 0;
    while (i < count)
    {
      String index = String.valueOf(i);
      datas[i] = create();
      // create stamps the current time, which is then replaced by the stored one.
      datas[i].setTime(intent.getLongExtra("push.time" + index, 0L));
      datas[i].setData(intent.getByteArrayExtra("push.data" + index));
      i += 1;
    }
    return datas;
  }
  
  public static void toIntent(Intent intent, PushData pushData)
  {
    // Writes the same keys as the array form with one item, so fromIntent reads either form.
    intent.putExtra("push.count", 1);
    intent.putExtra("push.type", 1);
    intent.putExtra("push.time0", pushData.getTime());
    intent.putExtra("push.data0", pushData.getData());
  }
  
  public static void toIntent(Intent intent, PushData[] datas)
  {
    intent.putExtra("push.count", datas.length);
    int i = 0;
    while (i < datas.length)
    {
      // Rewrites the same key each pass, so an empty array never sets "push.type".
      intent.putExtra("push.type", 1);
      intent.putExtra("push.time" + String.valueOf(i), datas[i].getTime());
      intent.putExtra("push.data" + String.valueOf(i), datas[i].getData());
      i += 1;
    }
  }
  
  public byte[] getData()
  {
    return this.data;
  }
  
  public long getTime()
  {
    return this.time;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  public void setTime(long time)
  {
    this.time = time;
  }
}
