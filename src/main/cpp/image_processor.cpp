// The app's native image library BraveRaImageProcessor: the native methods of
// com.bravera.bravera.activities.CameraActivity that the camera code calls, on OpenCV.
// Bitmaps cross JNI through android.graphics.Bitmap's Java methods (getPixels and
// createBitmap), so the library needs no Android native library.

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

namespace {

const int JPEG_QUALITY = 90;

const int FILTER_GRAY_MODE = 2;
const int FILTER_BLACK_AND_WHITE = 3;

// Longest side the document search works at; smaller is faster and ignores fine texture.
const int POINTS_SEARCH_SIZE = 500;
// A document must cover at least this part of the image.
const double POINTS_MIN_AREA_FRACTION = 0.1;

std::string toString(JNIEnv *env, jstring value) {
    if (value == nullptr) {
        return std::string();
    }
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

// Decoded as BitmapFactory does: the stored pixels, EXIF orientation not applied.
cv::Mat readImage(const std::string &path) {
    return cv::imread(path, cv::IMREAD_COLOR | cv::IMREAD_IGNORE_ORIENTATION);
}

bool writeJpeg(const std::string &path, const cv::Mat &image) {
    std::vector<int> params = {cv::IMWRITE_JPEG_QUALITY, JPEG_QUALITY};
    return cv::imwrite(path, image, params);
}

// adaptiveThreshold needs an odd block size of at least 3.
int validBlockSize(int blockSize) {
    if (blockSize < 3) {
        return 3;
    }
    return (blockSize % 2 == 0) ? blockSize + 1 : blockSize;
}

cv::Mat blackAndWhite(const cv::Mat &gray, int blockSize, int c) {
    cv::Mat result;
    cv::adaptiveThreshold(gray, result, 255, cv::ADAPTIVE_THRESH_MEAN_C, cv::THRESH_BINARY,
                          validBlockSize(blockSize), c);
    return result;
}

// The bitmap's ARGB ints as a BGRA Mat (the byte order of an ARGB int in memory on a
// little-endian machine). Returns an empty Mat, possibly with a Java exception pending, on failure.
cv::Mat bitmapToMat(JNIEnv *env, jobject bitmap) {
    if (bitmap == nullptr) {
        return cv::Mat();
    }
    jclass bitmapClass = env->GetObjectClass(bitmap);
    jmethodID getWidth = env->GetMethodID(bitmapClass, "getWidth", "()I");
    jmethodID getHeight = env->GetMethodID(bitmapClass, "getHeight", "()I");
    jmethodID getPixels = env->GetMethodID(bitmapClass, "getPixels", "([IIIIIII)V");
    jint width = env->CallIntMethod(bitmap, getWidth);
    jint height = env->CallIntMethod(bitmap, getHeight);
    if (env->ExceptionCheck() || width <= 0 || height <= 0) {
        return cv::Mat();
    }
    jintArray pixels = env->NewIntArray(width * height);
    if (pixels == nullptr) {
        return cv::Mat();
    }
    env->CallVoidMethod(bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
    if (env->ExceptionCheck()) {
        env->DeleteLocalRef(pixels);
        return cv::Mat();
    }
    cv::Mat bgra(height, width, CV_8UC4);
    env->GetIntArrayRegion(pixels, 0, width * height, reinterpret_cast<jint *>(bgra.data));
    env->DeleteLocalRef(pixels);
    return bgra;
}

// A new ARGB_8888 Bitmap from a grey (1 channel) or BGRA Mat, fully opaque for grey.
jobject matToBitmap(JNIEnv *env, const cv::Mat &image) {
    cv::Mat bgra;
    if (image.channels() == 1) {
        cv::cvtColor(image, bgra, cv::COLOR_GRAY2BGRA);
    } else {
        bgra = image.isContinuous() ? image : image.clone();
    }
    jint width = bgra.cols;
    jint height = bgra.rows;
    jintArray pixels = env->NewIntArray(width * height);
    if (pixels == nullptr) {
        return nullptr;
    }
    env->SetIntArrayRegion(pixels, 0, width * height, reinterpret_cast<const jint *>(bgra.data));

    jclass bitmapClass = env->FindClass("android/graphics/Bitmap");
    jclass configClass = env->FindClass("android/graphics/Bitmap$Config");
    if (bitmapClass == nullptr || configClass == nullptr) {
        return nullptr;
    }
    jfieldID argb8888Field = env->GetStaticFieldID(configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
    jobject argb8888 = env->GetStaticObjectField(configClass, argb8888Field);
    jmethodID createBitmap = env->GetStaticMethodID(bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject result = env->CallStaticObjectMethod(bitmapClass, createBitmap, pixels, width, height, argb8888);
    env->DeleteLocalRef(pixels);
    return result;
}

}  // namespace

extern "C" {

// Corners as fractions of the image (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right);
// the quadrilateral is warped to an upright rectangle, every pixel becomes alpha * pixel + beta,
// filter 1 keeps colour, 2 makes it grey, 3 black and white by adaptive threshold (blockSize, c),
// then it turns clockwise by quarterTurns quarter turns and is written as JPEG to outPath (which
// may be inPath). Returns 1 on success, 0 on failure.
JNIEXPORT jint JNICALL
Java_com_bravera_bravera_activities_CameraActivity_superTransformation(
        JNIEnv *env, jobject, jstring inPath, jstring outPath,
        jfloat x0, jfloat y0, jfloat x1, jfloat y1, jfloat x2, jfloat y2, jfloat x3, jfloat y3,
        jfloat alpha, jfloat beta, jint filter, jint blockSize, jint c, jint quarterTurns) {
    try {
        cv::Mat image = readImage(toString(env, inPath));
        if (image.empty()) {
            return 0;
        }
        float width = static_cast<float>(image.cols);
        float height = static_cast<float>(image.rows);
        float fractions[8] = {x0, y0, x1, y1, x2, y2, x3, y3};
        for (float fraction : fractions) {
            if (!std::isfinite(fraction)) {
                return 0;
            }
        }
        cv::Point2f topLeft(x0 * width, y0 * height);
        cv::Point2f topRight(x1 * width, y1 * height);
        cv::Point2f bottomLeft(x2 * width, y2 * height);
        cv::Point2f bottomRight(x3 * width, y3 * height);

        // The rectangle takes the longer of each pair of opposite sides.
        int outWidth = static_cast<int>(std::lround(std::max(cv::norm(topRight - topLeft),
                                                             cv::norm(bottomRight - bottomLeft))));
        int outHeight = static_cast<int>(std::lround(std::max(cv::norm(bottomLeft - topLeft),
                                                              cv::norm(bottomRight - topRight))));
        if (outWidth < 1 || outHeight < 1) {
            return 0;
        }

        cv::Point2f source[4] = {topLeft, topRight, bottomLeft, bottomRight};
        cv::Point2f target[4] = {
                cv::Point2f(0, 0), cv::Point2f(static_cast<float>(outWidth), 0),
                cv::Point2f(0, static_cast<float>(outHeight)),
                cv::Point2f(static_cast<float>(outWidth), static_cast<float>(outHeight))};
        cv::Mat transform = cv::getPerspectiveTransform(source, target);
        cv::Mat result;
        cv::warpPerspective(image, result, transform, cv::Size(outWidth, outHeight),
                            cv::INTER_LINEAR, cv::BORDER_REPLICATE);

        if (alpha != 1.0f || beta != 0.0f) {
            result.convertTo(result, -1, alpha, beta);
        }

        if (filter == FILTER_GRAY_MODE || filter == FILTER_BLACK_AND_WHITE) {
            cv::Mat gray;
            cv::cvtColor(result, gray, cv::COLOR_BGR2GRAY);
            result = (filter == FILTER_BLACK_AND_WHITE) ? blackAndWhite(gray, blockSize, c) : gray;
        }

        switch (((quarterTurns % 4) + 4) % 4) {
            case 1:
                cv::rotate(result, result, cv::ROTATE_90_CLOCKWISE);
                break;
            case 2:
                cv::rotate(result, result, cv::ROTATE_180);
                break;
            case 3:
                cv::rotate(result, result, cv::ROTATE_90_COUNTERCLOCKWISE);
                break;
        }

        return writeJpeg(toString(env, outPath), result) ? 1 : 0;
    } catch (const cv::Exception &) {
        return 0;
    }
}

// The bitmap in grey, as a new bitmap; null on failure.
JNIEXPORT jobject JNICALL
Java_com_bravera_bravera_activities_CameraActivity_getGrayBitmap(JNIEnv *env, jobject, jobject bitmap) {
    try {
        cv::Mat bgra = bitmapToMat(env, bitmap);
        if (bgra.empty()) {
            return nullptr;
        }
        cv::Mat gray;
        cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
        return matToBitmap(env, gray);
    } catch (const cv::Exception &) {
        return nullptr;
    }
}

// The bitmap in black and white by adaptive threshold (blockSize, c), as a new bitmap; null on
// failure.
JNIEXPORT jobject JNICALL
Java_com_bravera_bravera_activities_CameraActivity_getBWBitmap(JNIEnv *env, jobject, jobject bitmap,
                                                               jint blockSize, jint c) {
    try {
        cv::Mat bgra = bitmapToMat(env, bitmap);
        if (bgra.empty()) {
            return nullptr;
        }
        cv::Mat gray;
        cv::cvtColor(bgra, gray, cv::COLOR_BGRA2GRAY);
        return matToBitmap(env, blackAndWhite(gray, blockSize, c));
    } catch (const cv::Exception &) {
        return nullptr;
    }
}

// Writes inPath to outPath as JPEG with its longest side at most maxWidthAndHeight (aspect
// kept; smaller images keep their size). Returns 1 on success, 0 on failure.
JNIEXPORT jint JNICALL
Java_com_bravera_bravera_activities_CameraActivity_resizeImageToFit(JNIEnv *env, jobject, jstring inPath,
                                                                    jstring outPath, jint maxWidthAndHeight) {
    try {
        cv::Mat image = readImage(toString(env, inPath));
        if (image.empty()) {
            return 0;
        }
        int longest = std::max(image.cols, image.rows);
        if (maxWidthAndHeight > 0 && longest > maxWidthAndHeight) {
            double scale = static_cast<double>(maxWidthAndHeight) / longest;
            int width = std::max(1, static_cast<int>(std::lround(image.cols * scale)));
            int height = std::max(1, static_cast<int>(std::lround(image.rows * scale)));
            cv::resize(image, image, cv::Size(width, height), 0, 0, cv::INTER_AREA);
        }
        return writeJpeg(toString(env, outPath), image) ? 1 : 0;
    } catch (const cv::Exception &) {
        return 0;
    }
}

// The largest four-cornered outline (a document) in the image: 8 floats, x and y in image pixels
// of top-left, top-right, bottom-left, bottom-right (x0, y0, x1, y1, x2, y2, x3, y3). null when
// the image cannot be read or holds no such outline covering a tenth of it.
JNIEXPORT jfloatArray JNICALL
Java_com_bravera_bravera_activities_CameraActivity_getPointsFromImage(JNIEnv *env, jobject, jstring imagePath) {
    try {
        cv::Mat image = readImage(toString(env, imagePath));
        if (image.empty()) {
            return nullptr;
        }
        double scale = 1.0;
        int longest = std::max(image.cols, image.rows);
        cv::Mat small = image;
        if (longest > POINTS_SEARCH_SIZE) {
            scale = static_cast<double>(POINTS_SEARCH_SIZE) / longest;
            cv::resize(image, small, cv::Size(), scale, scale, cv::INTER_AREA);
        }

        cv::Mat gray;
        cv::Mat edges;
        cv::cvtColor(small, gray, cv::COLOR_BGR2GRAY);
        cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
        cv::Canny(gray, edges, 75, 200);
        // Closes small gaps in the document's edge.
        cv::dilate(edges, edges, cv::Mat());

        std::vector<std::vector<cv::Point>> contours;
        cv::findContours(edges, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);

        double bestArea = POINTS_MIN_AREA_FRACTION * small.cols * small.rows;
        std::vector<cv::Point> best;
        for (const std::vector<cv::Point> &contour : contours) {
            std::vector<cv::Point> approx;
            cv::approxPolyDP(contour, approx, 0.02 * cv::arcLength(contour, true), true);
            if (approx.size() != 4 || !cv::isContourConvex(approx)) {
                continue;
            }
            double area = std::fabs(cv::contourArea(approx));
            if (area > bestArea) {
                bestArea = area;
                best = approx;
            }
        }
        if (best.empty()) {
            return nullptr;
        }

        // Top-left has the smallest x + y, bottom-right the largest; top-right the smallest
        // y - x, bottom-left the largest.
        cv::Point topLeft = best[0], topRight = best[0], bottomLeft = best[0], bottomRight = best[0];
        for (const cv::Point &point : best) {
            if (point.x + point.y < topLeft.x + topLeft.y) topLeft = point;
            if (point.x + point.y > bottomRight.x + bottomRight.y) bottomRight = point;
            if (point.y - point.x < topRight.y - topRight.x) topRight = point;
            if (point.y - point.x > bottomLeft.y - bottomLeft.x) bottomLeft = point;
        }

        cv::Point corners[4] = {topLeft, topRight, bottomLeft, bottomRight};
        jfloat values[8];
        for (int i = 0; i < 4; i++) {
            values[i * 2] = static_cast<jfloat>(std::min<double>(corners[i].x / scale, image.cols));
            values[i * 2 + 1] = static_cast<jfloat>(std::min<double>(corners[i].y / scale, image.rows));
        }
        jfloatArray result = env->NewFloatArray(8);
        if (result != nullptr) {
            env->SetFloatArrayRegion(result, 0, 8, values);
        }
        return result;
    } catch (const cv::Exception &) {
        return nullptr;
    }
}

}  // extern "C"
