// Stand-in for the Egame dserv tool SDK (exit dialog and more games), which cannot be had here: prints each call and answers as described.
package cn.play.dserv;

public interface ExitCallBack {
    void exit();

    void cancel();
}
