// Stand-in: declarations of the framework parcelables that the androidx.car.app stand-in interfaces carry (for Debian's aidl).
parcelable android.content.Intent;
parcelable android.content.res.Configuration;
parcelable android.graphics.Rect;
parcelable android.location.Location;
