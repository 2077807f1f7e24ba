class libBSDF {

    static { 
        System.load ("/usr/local/lib/BSDFViewer/libBSDF.jnilib"); 
    } 

    static native long Load (String str);
    static native void Free ();
    static native float hemispherical (double[] incident, double[] outgoing, long handle);
    static native float getBSDFvalue (double[] incident_direction,
                                      double[] outgoing_direction,
                                      long handle);
}
