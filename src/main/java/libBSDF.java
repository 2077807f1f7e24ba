/**
 * Loads a native library from a fixed absolute path at class initialization and exposes its
 * functions as static native methods.
 */
class libBSDF {

   static {
      // System.load needs an absolute path; if the library cannot be loaded, initializing this
      // class fails with an UnsatisfiedLinkError.
      System.load("/usr/local/lib/BSDFViewer/libBSDF.jnilib");
   }

   // Native methods
   static native long Load(String path);
   static native void Free();
   static native float hemispherical(double[] incident, double[] outgoing, long handle);
   static native float getBSDFvalue(double[] initial_p,double[] final_p,long Library_ptr);
}
