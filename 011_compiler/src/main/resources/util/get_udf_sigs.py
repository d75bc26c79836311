# Prints, as properties, the kind and signature of every Python UDF class in a module:
#   <module>.<Class>.type=UDF, UDTF or UDAF (from the base class)
#   <module>.<Class>.sig=<signature> (the class's annotate("<signature>"), when it has one)
#   <module>.<Class>.eval.arg, .eval.vararg, .eval.defaults: the argument names of its evaluate,
#   process or iterate method (without self, and an iterate's buffer), its *args name (None when
#   it has none) and how many of the last arguments have a default value
# A UDF class is a class with an annotate decorator or an evaluate, process or iterate method.
# Arguments: the module's folder, the module's file name, and a flag that is not used here.
import ast
import os
import sys


def name_of(expr):
    if isinstance(expr, ast.Attribute):
        return expr.attr
    return getattr(expr, 'id', None)


def udf_kind(node):
    bases = [name_of(base) for base in node.bases]
    if 'BaseUDTF' in bases:
        return 'UDTF'
    if 'BaseUDAF' in bases:
        return 'UDAF'
    methods = [item.name for item in node.body if isinstance(item, ast.FunctionDef)]
    if 'evaluate' in methods:
        return 'UDF'
    return None


def annotation(node):
    for decorator in node.decorator_list:
        if not isinstance(decorator, ast.Call) or not decorator.args:
            continue
        arg = decorator.args[0]
        if name_of(decorator.func) == 'annotate' and isinstance(arg, ast.Constant) and isinstance(arg.value, str):
            return arg.value
    return None


EVAL_METHODS = {'UDF': ('evaluate', 1), 'UDTF': ('process', 1), 'UDAF': ('iterate', 2)}


def eval_method(node, kind):
    name, skipped = EVAL_METHODS[kind]
    for item in node.body:
        if isinstance(item, ast.FunctionDef) and item.name == name:
            args = item.args
            vararg = args.vararg.arg if args.vararg else 'None'
            return ','.join(a.arg for a in args.args[skipped:]), vararg, len(args.defaults)
    return None


def udfs(path):
    with open(path) as source:
        tree = ast.parse(source.read(), path)
    for node in tree.body:
        if isinstance(node, ast.ClassDef):
            kind, signature = udf_kind(node), annotation(node)
            if kind or signature:
                yield node.name, kind or 'UDF', signature, eval_method(node, kind or 'UDF')


def main(argv):
    folder, file_name = argv[1], argv[2]
    module = os.path.splitext(file_name)[0]
    for class_name, kind, signature, method in udfs(os.path.join(folder, file_name)):
        print('%s.%s.type=%s' % (module, class_name, kind))
        if signature is not None:
            print('%s.%s.sig=%s' % (module, class_name, signature))
        if method is not None:
            print('%s.%s.eval.arg=%s' % (module, class_name, method[0]))
            print('%s.%s.eval.vararg=%s' % (module, class_name, method[1]))
            print('%s.%s.eval.defaults=%d' % (module, class_name, method[2]))


if __name__ == '__main__':
    main(sys.argv)
