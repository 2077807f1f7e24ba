/*
 * Stand-in for the native BSDF library that libBSDF.java loads
 * (/usr/local/lib/BSDFViewer/libBSDF.jnilib). It evaluates the TensorTree4 data of an
 * LBNL Window XML file, read with libxml2.
 *
 * Each WavelengthData whose Wavelength is "Visible" gives one block, chosen by its
 * WavelengthDataDirection: "Transmission Front", "Reflection Front", "Transmission Back"
 * or "Reflection Back". Its ScatteringData is a tree of braces: a node { ... } holds
 * either 16 child nodes or a grid of 2^(4k) numbers (1, 16, 256, ...), separated by
 * blanks or commas. The node's four coordinates, in this order, are the incident
 * direction's square coordinates a and b, then the outgoing direction's; the first is
 * the most significant in a child's index and in a grid's order, and each halves at
 * every level. A direction's (x, y) goes to square coordinates in [-1,1] by the inverse
 * of BSDFViewer.ab2sc, then to [0,1).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/parser.h>

typedef struct Node {
  struct Node *child[16];   /* all set, or none */
  float *values;            /* grid of n^4 values when there are no children */
  int n;
} Node;

typedef struct File {
  char *path;
  Node *block[4];           /* Transmission Front, Reflection Front, Transmission Back, Reflection Back */
  struct File *next;
} File;

static File *files = NULL;
static const char *directions[4] = {
  "Transmission Front", "Reflection Front", "Transmission Back", "Reflection Back"
};

static void freeNode(Node *node) {
  if (node == NULL) return;
  for (int i = 0; i < 16; i++) freeNode(node->child[i]);
  free(node->values);
  free(node);
}

static void skip(const char **s) {
  while (**s == ' ' || **s == ',' || **s == '\t' || **s == '\n' || **s == '\r') (*s)++;
}

/* parses the node at *s, which must start with '{'; NULL when the text is not a tree */
static Node *parseNode(const char **s) {
  skip(s);
  if (**s != '{') return NULL;
  (*s)++;
  skip(s);
  Node *node = calloc(1, sizeof(Node));
  if (**s == '{') {
    for (int i = 0; i < 16; i++) {
      if ((node->child[i] = parseNode(s)) == NULL) { freeNode(node); return NULL; }
    }
  } else {
    int count = 0, size = 16;
    node->values = malloc(size * sizeof(float));
    while (**s != '}') {
      char *end;
      float v = strtof(*s, &end);
      if (end == *s) { freeNode(node); return NULL; }
      if (count == size) node->values = realloc(node->values, (size *= 2) * sizeof(float));
      node->values[count++] = v;
      *s = end;
      skip(s);
    }
    for (node->n = 1; node->n * node->n * node->n * node->n < count; node->n *= 2);
    if (node->n * node->n * node->n * node->n != count) { freeNode(node); return NULL; }
  }
  skip(s);
  if (**s != '}') { freeNode(node); return NULL; }
  (*s)++;
  return node;
}

static float lookup(const Node *node, double c[4]) {
  while (node->values == NULL) {
    int index = 0;
    for (int d = 0; d < 4; d++) {
      int bit = c[d] >= 0.5;
      index = index * 2 + bit;
      c[d] = 2 * c[d] - bit;
    }
    node = node->child[index];
  }
  int index = 0;
  for (int d = 0; d < 4; d++) {
    int i = (int) (c[d] * node->n);
    index = index * node->n + (i < node->n ? i : node->n - 1);
  }
  return node->values[index];
}

/* inverse of BSDFViewer.ab2sc: disk point (x, y) to square coordinates, then to [0,1) */
static void toSquare(const double *dir, double *c) {
  double r = sqrt(dir[0] * dir[0] + dir[1] * dir[1]), a = 0, b = 0;
  if (r > 0) {
    double t = atan2(dir[1], dir[0]) * 4 / M_PI;   /* in eighths of a turn, from -4 to 4 */
    if (t < -1) t += 8;
    if (t < 1)      { a = r;  b = a * t; }
    else if (t < 3) { b = r;  a = b * (2 - t); }
    else if (t < 5) { a = -r; b = a * (t - 4); }
    else            { b = -r; a = b * (6 - t); }
  }
  c[0] = fmin((a + 1) / 2, 0.999999);
  c[1] = fmin((b + 1) / 2, 0.999999);
}

static xmlNode *child(xmlNode *parent, const char *name) {
  for (xmlNode *n = parent ? parent->children : NULL; n != NULL; n = n->next) {
    if (n->type == XML_ELEMENT_NODE && strcmp((const char *) n->name, name) == 0) return n;
  }
  return NULL;
}

static int contentIs(xmlNode *node, const char *text) {
  if (node == NULL) return 0;
  xmlChar *content = xmlNodeGetContent(node);
  int same = strcmp((const char *) content, text) == 0;
  xmlFree(content);
  return same;
}

static File *parseFile(const char *path) {
  xmlDoc *doc = xmlReadFile(path, NULL, XML_PARSE_NOBLANKS | XML_PARSE_NONET);
  if (doc == NULL) return NULL;
  xmlNode *layer = child(child(xmlDocGetRootElement(doc), "Optical"), "Layer");
  File *file = NULL;
  if (contentIs(child(child(layer, "DataDefinition"), "IncidentDataStructure"), "TensorTree4")) {
    file = calloc(1, sizeof(File));
    for (xmlNode *data = layer->children; data != NULL; data = data->next) {
      xmlNode *block = child(data, "WavelengthDataBlock");
      if (strcmp((const char *) data->name, "WavelengthData") != 0 || !contentIs(child(data, "Wavelength"), "Visible")) continue;
      for (int i = 0; i < 4; i++) {
        if (file->block[i] == NULL && contentIs(child(block, "WavelengthDataDirection"), directions[i])) {
          xmlChar *text = xmlNodeGetContent(child(block, "ScatteringData"));
          const char *s = (const char *) text;
          if (text != NULL) file->block[i] = parseNode(&s);
          xmlFree(text);
        }
      }
    }
  }
  xmlFreeDoc(doc);
  return file;
}

JNIEXPORT jlong JNICALL Java_libBSDF_Load(JNIEnv *env, jclass cls, jstring jpath) {
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  File *file = files;
  while (file != NULL && strcmp(file->path, path) != 0) file = file->next;
  if (file == NULL && (file = parseFile(path)) != NULL) {
    file->path = strdup(path);
    file->next = files;
    files = file;
  }
  (*env)->ReleaseStringUTFChars(env, jpath, path);
  return (jlong) (intptr_t) file;
}

JNIEXPORT void JNICALL Java_libBSDF_Free(JNIEnv *env, jclass cls) {
  while (files != NULL) {
    File *next = files->next;
    for (int i = 0; i < 4; i++) freeNode(files->block[i]);
    free(files->path);
    free(files);
    files = next;
  }
}

JNIEXPORT jfloat JNICALL Java_libBSDF_getBSDFvalue(JNIEnv *env, jclass cls, jdoubleArray jin, jdoubleArray jout, jlong handle) {
  File *file = (File *) (intptr_t) handle;
  double in[3], out[3], c[4];
  if (file == NULL) return 0;
  (*env)->GetDoubleArrayRegion(env, jin, 0, 3, in);
  (*env)->GetDoubleArrayRegion(env, jout, 0, 3, out);
  Node *block = file->block[(in[2] > 0) == (out[2] > 0) ? (in[2] > 0 ? 1 : 3) : (in[2] > 0 ? 0 : 2)];
  if (block == NULL) return 0;
  toSquare(in, c);
  toSquare(out, c + 2);
  return lookup(block, c);
}
