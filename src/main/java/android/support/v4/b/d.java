package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class d
  extends BroadcastReceiver
{
  private static int b = 1;
  private static final SparseArray<PowerManager.WakeLock> a = new SparseArray<>();
}
